#!/bin/sh
# Starts the application with the Equinox launcher. JVM options go into JAVA_OPTS, app arguments after.
cd "$(dirname "$0")" || exit 1
exec "${JAVA:-java}" ${JAVA_OPTS} -jar plugins/org.eclipse.equinox.launcher_*.jar \
  -consoleLog -clearPersistedState -data "${BRILATO_DATA:-$PWD/data}" \
  -applicationXMI brilato.workspace.gui/Application.e4xmi "$@"
