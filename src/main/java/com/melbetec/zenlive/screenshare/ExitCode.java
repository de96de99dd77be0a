package com.melbetec.zenlive.screenshare;

/**
 * Why a screen sharer stopped.
 */
public enum ExitCode {
   STOPPED, DISCONNECTED
}
