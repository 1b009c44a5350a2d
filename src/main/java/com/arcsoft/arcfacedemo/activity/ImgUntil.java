package com.arcsoft.arcfacedemo.activity;

/**
 * 图片工具类
 */
public class ImgUntil {
}
