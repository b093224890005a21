package at.fenvaria.eventbert.data.agendaitem

data class AgendaItemContentCrossReference (
    val agendaItemId: Long,
    val contentId: Long
)
