/*
 * Brings photos kept in an older, plain form into PhotoStorage's encrypted form. Reading a photo
 * through PhotoStorage rewrites a plain file encrypted, so each name is read once; the names whose
 * read failed are returned, and an empty result means every photo is in the current form.
 */
package de.velderia.mobilescan.data

internal object PhotoMigration {
    fun migrateAll(names: Collection<String>, read: (String) -> ByteArray?): List<String> =
        names.filter { name -> runCatching { read(name) }.isFailure }
}
