/*
 * Empty class with no fields or methods.
 */
package com.taltevel.chatflix.AlanChatRoom.model;

public class UserOld {
}
