/*
 * The kinds of entity change that DbFacade's change feed reports.
 */
package z9.db

enum class DbChangeOp { INSERT, UPDATE, DELETE }
