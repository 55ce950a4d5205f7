/*
 * A callback that does nothing, for parameters that require an action.
 */
package app.googledrive.restore

object EmptyUnitLambda : (() -> Unit)  {
    private fun doNothing()  {
    }
    override  fun invoke()  {
        doNothing()
    }
}
