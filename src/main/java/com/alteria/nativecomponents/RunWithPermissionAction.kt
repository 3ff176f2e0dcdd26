package com.alteria.nativecomponents

internal object RunWithPermissionAction : () -> Unit {
    override fun invoke() { }
}
