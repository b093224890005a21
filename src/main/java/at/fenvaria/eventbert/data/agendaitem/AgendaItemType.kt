/*
 * Plain holder for an agenda item type, with no Room annotations.
 */
package at.fenvaria.eventbert.data.agendaitem

class AgendaItemType(var typeId: Long, var title: String, var color: Int,
                          var viewtype: String?)
