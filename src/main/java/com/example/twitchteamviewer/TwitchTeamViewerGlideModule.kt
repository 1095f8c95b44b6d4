/*
 * Subclasses Glide's AppGlideModule and overrides none of its configuration hooks.
 */
package com.example.twitchteamviewer

import com.bumptech.glide.module.AppGlideModule

class TwitchTeamViewerGlideModule : AppGlideModule()
