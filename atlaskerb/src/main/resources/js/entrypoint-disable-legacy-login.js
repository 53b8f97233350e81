/* The disable-legacy-login entry point's script: a placeholder the host serves and includes where the plug-in requires it. */
