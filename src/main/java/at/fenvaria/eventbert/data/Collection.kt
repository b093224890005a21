package at.fenvaria.eventbert.data

import at.fenvaria.eventbert.data.collection.CollectionHeader

data class Collection(
        var collectionHeader        : CollectionHeader,
        var quiz                    : Quiz?
)
