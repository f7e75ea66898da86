/*
 * Reply body of an enrollment request, holding only a numeric status.
 */
package com.melmedor.model;

/**
 * 报名结果
 */
public class EnrollStatus {
    public int status;
}
