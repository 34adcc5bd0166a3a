/*
 * IOException for a server that cannot be reached; getErrorStack renders it as one log entry of
 * local time, a fixed header with code 02, the message and the captured stack trace.
 */
package com.prirevan.hhlt.common.exception;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * 服务器无法连接
 */
public class CServerNetException extends IOException {
  public CServerNetException(String detailMessage) {
    super(detailMessage);
  }

  public String getErrorStack() {
    StringBuilder sb = new StringBuilder();
    sb.append(new Date().toLocaleString());
    sb.append("发生异常，编号：02，网络请求异常；原因：");
    sb.append(getMessage());
    sb.append("\r\n错误堆栈：");
    sb.append(getExceptionStack());
    return sb.toString();
  }

  private String getExceptionStack() {
    StringWriter sw = new StringWriter();
    try {
      printStackTrace(new PrintWriter(sw));
      // Replacing the platform separator with CRLF keeps each stack frame on its own line in the
      // joined entry.
      return sw.getBuffer().toString().replace(System.getProperty("line.separator"), "\r\n");
    } finally {
      if (sw != null) {
        try {
          sw.close();
        } catch (Exception ex) {
        }
      }
    }
  }
}
