package at.fenvaria.eventbert.data.menuitem

data class MenuItemQuizCrossReference(
    val menuItemId: Long,
    val quizId: Long,
)
