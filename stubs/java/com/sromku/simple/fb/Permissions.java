/*
 * Stand-in for the sign-in service's permissions (com.sromku.simple.fb).
 */
package com.sromku.simple.fb;

public enum Permissions {
    BASIC_INFO
}
