/*
 * Stand-in for the host platform: marks a class as part of the public SDK.
 */
package kd.sdk.annotation;

/**
 * Public SDK marker.
 */
public @interface SdkPublic {
}
