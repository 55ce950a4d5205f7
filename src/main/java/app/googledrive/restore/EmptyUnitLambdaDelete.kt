/*
 * An action that does nothing when called, used wherever a callback is required.
 */
package app.googledrive.restore

object EmptyUnitLambdaDelete : (() -> Unit)  {
    private fun doNothing()  {
    }
    override  fun invoke()  {
        doNothing()
    }
}
