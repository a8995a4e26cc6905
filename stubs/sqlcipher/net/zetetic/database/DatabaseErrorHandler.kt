/*
 * Stand-in for SQLCipher for Android's DatabaseErrorHandler (stubs/sqlcipher): the app only names
 * the type, always passing null.
 */
package net.zetetic.database

interface DatabaseErrorHandler
