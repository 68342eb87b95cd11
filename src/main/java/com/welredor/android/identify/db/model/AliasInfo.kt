/*
 * One alias, a tag and a name, as kept in the aliases table.
 */
package com.welredor.android.identify.db.model

data class AliasInfo(val tag: String, val name: String)
