package com.alteria.nativecomponents

// No-op action used during activity creation.
internal object OnCreateAction : () -> Unit {
    override fun invoke() { }
}
