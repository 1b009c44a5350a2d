/*
 * Application subclass with one static CH34xUARTDriver field, null until assigned.
 */
package com.mitenia.usb;

import android.app.Application;

import cn.wch.ch34xuartdriver.CH34xUARTDriver;

public class MyApp extends Application {

    public static CH34xUARTDriver driver;


}
