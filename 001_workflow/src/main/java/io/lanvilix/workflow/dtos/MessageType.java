/*
 * Message kinds Info and Error, plus a case-insensitive check for Error.
 */
package io.lanvilix.workflow.dtos;

public enum MessageType {
    Info, Error;

    public static boolean isError(String messageType) {
        return Error.name().equalsIgnoreCase(messageType);
    }
}
