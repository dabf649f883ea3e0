/*
 * Stateless concrete classes for the two delete outcomes, told apart by type.
 */
package com.sellerio.sdk.backend;

public class DeleteContactResultImpl {

    public static class Error implements DeleteContactResult.Error {
    }

    public static class Deleted implements DeleteContactResult.Deleted {
    }

}
