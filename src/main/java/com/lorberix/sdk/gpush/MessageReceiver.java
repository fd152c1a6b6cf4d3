package com.lorberix.sdk.gpush;

/**
 * Declares no fields or methods, so instances carry no state.
 */
public class MessageReceiver{
}
