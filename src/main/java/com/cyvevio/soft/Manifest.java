package com.cyvevio.soft;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
  public static final class permission {
    /**
     * Generated constant; the permission name ends with this package name.
     */
    public static final String soft="getui.permission.GetuiService.com.cyvevio.soft";
  }
}
