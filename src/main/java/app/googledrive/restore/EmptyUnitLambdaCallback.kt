/*
 * A no-op action for any parameter that needs a () -> Unit.
 */
package app.googledrive.restore

object EmptyUnitLambdaCallback : (() -> Unit)  {
    private fun doNothing()  {
    }
    override  fun invoke()  {
        doNothing()
    }
}
