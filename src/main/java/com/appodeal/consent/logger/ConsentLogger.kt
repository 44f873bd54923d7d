package com.appodeal.consent.logger

import android.util.Log

internal fun logDebug(message: String, throwable: Throwable?) {
    // messages longer than 200 characters are cut down to their head and tail
    val maxMessageBound = 200
    val displayedSymbols = 100
    // Over 200 characters keeps the first 100, "..." and the last 20, so a 300-character message
    // becomes 123.
    val truncatedMessage = if (message.length > maxMessageBound) {
        "${message.take(displayedSymbols)}...${message.takeLast(20)}"
    } else {
        message
    }
    Log.d(
        "ConsentManager",
        "$truncatedMessage, thread ${Thread.currentThread()}",
        throwable
    )
}

internal fun log(message: String) = logDebug(message, null)
