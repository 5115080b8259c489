// Stand-in for the PostHog SDK at a version no registry serves. Session replay is not rebuilt: the
// vendored replay code only names this type, and nothing here ever buffers a snapshot.
package com.posthog.android.replay

class PostHogReplayQueue
