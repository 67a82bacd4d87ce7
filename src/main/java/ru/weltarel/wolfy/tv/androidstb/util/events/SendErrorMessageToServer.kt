/*
 * Event carrying an error message and its description for the server.
 */
package ru.weltarel.wolfy.tv.androidstb.util.events

data class SendErrorMessageToServer(
    val errorMessage: String,
    val errorDescription: String,
)
