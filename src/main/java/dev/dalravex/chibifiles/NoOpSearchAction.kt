/*
 * A shared callback that takes no argument and does nothing when invoked.
 */
package dev.dalravex.chibifiles

private object NoOpSearchAction : () -> Unit {
    override fun invoke() {}
}
