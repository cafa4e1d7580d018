/*
 * Stand-in for the host platform: how serious a validation message is.
 */
package kd.bos.entity.validate;

/**
 * Validation message level.
 */
public enum ErrorLevel {
    Error
}
