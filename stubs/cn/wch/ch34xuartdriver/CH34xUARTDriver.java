package cn.wch.ch34xuartdriver;

/**
 * Stand-in for the CH34x USB-serial driver library, a device driver that can't be had here.
 * The project only keeps a reference to it.
 */
public class CH34xUARTDriver {
}
