/*
 * Stateless concrete classes, one per customize outcome, told apart only by type.
 */
package com.sellerio.sdk.backend;

public class CustomizeContactResultImpl {

    public static class Error implements CustomizeContactResult.Error {
    }

    public static class Updated implements CustomizeContactResult.Updated {
    }

    public static class NotFound implements CustomizeContactResult.NotFound {
    }

}
