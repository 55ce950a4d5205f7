/*
 * An empty () -> Unit callback that returns without doing any work.
 */
package app.googledrive.restore

object EmptyUnitLambdaRestore : (() -> Unit)  {
    private fun doNothing()  {
    }
    override  fun invoke()  {
        doNothing()
    }
}
