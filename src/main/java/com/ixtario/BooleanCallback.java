/*
 * Passes a single success or failure flag back to the caller.
 */
package com.ixtario;

/**
 * Callback that receives a boolean result.
 */
public interface BooleanCallback {

    void onResult(boolean success);
}
