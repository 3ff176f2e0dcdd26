package com.alteria.nativecomponents

fun Int.toBoolean(): Boolean {
    return this != 0
}
