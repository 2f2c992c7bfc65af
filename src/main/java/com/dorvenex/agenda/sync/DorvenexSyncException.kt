package com.dorvenex.agenda.sync

/**
 * A refusal by the sync server; code is the server's "error" value, or "http_<status>" without one.
 */
class DorvenexSyncException(val code: String) : Exception(code)
