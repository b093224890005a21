package at.fenvaria.eventbert.data.agendaitem

/**
 * Type of an agendaItem as the server sends it (color as hex string, with or without '#')
 */
class AgendaItemTypeDto(
        var typeId: Long,
        var title: String,
        var color: String?,
        var viewType: String?
)
