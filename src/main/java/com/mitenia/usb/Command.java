/*
 * Holds the getIn and departure hexadecimal command strings as constants.
 */
package com.mitenia.usb;

public class Command {

    public static final  String getIn ="EAAB02FD58019737";

    public static final  String departure ="eaab02fd5901A406";


}
