package com.arcsoft.face;

/**
 * Stand-in for the face engine SDK: what the activation file holds. There is never one here.
 */
public class ActiveFileInfo {
}
