package model

/** One backup file in a restore list: what its row shows and the file behind it. */
data class FileItem(
    val name: String,
    val size: String,
    val numbers: String,
    val date: String,
    val content: String,
    val fileName: String,
    val file: Any?,
    // a Drive backup's file id
    val id: String? = null
)
