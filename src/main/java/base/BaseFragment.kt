/*
 * Base for restore pages; refreshFiles does nothing unless a page overrides it.
 */
package base

import androidx.fragment.app.Fragment

/** A restore page: the sort dialog's Apply asks the shown page to list and sort its backups again. */
abstract class BaseFragment : Fragment() {
    open fun refreshFiles() {
    }
}
