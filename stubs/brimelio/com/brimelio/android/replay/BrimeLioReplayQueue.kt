// Stand-in for the BrimeLio SDK, which no registry serves. Session replay is not rebuilt: the
// vendored replay code only names this type, and nothing here ever buffers a snapshot.
package com.brimelio.android.replay

class BrimeLioReplayQueue
