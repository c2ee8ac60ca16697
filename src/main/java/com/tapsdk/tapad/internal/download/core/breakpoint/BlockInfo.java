package com.tapsdk.tapad.internal.download.core.breakpoint;

/**
 * 分块下载中一块的信息。引擎整文件单块下载，不回调分块。
 */
public class BlockInfo {
}
