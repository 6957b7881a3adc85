#!/bin/bash
# Starts what a user needs: the stand-in game server on 127.0.0.1:$PORT (when it is built) and the Eclipse
# workbench with the Code Rally plug-in, opened on its developer perspective. The user then adds the server
# (127.0.0.1, $PORT) in the plug-in's UI.
#   Build first, from the root: mvn -B install -DskipTests
# Settings (environment):
#   PORT       port of the stand-in game server (default 9080)
#   AGENT_PORT port of the stand-in agent launcher, which the stand-in Liberty and Bluemix servers point at
#              (default PORT+2)
#   AUTH       true to have the stand-in game server ask users to sign in (default false)
#   WORKSPACE  the Eclipse workspace to open (default: a fresh one in a fresh run folder, with HOME and
#              user.home in that folder too, so ~/coderally, ~/.swt, ~/.eclipse and the game server's
#              data start empty)
# Extra arguments go to Eclipse. With no display it runs itself under `xvfb-run -a`.
set -e
HOST_DIR=$(cd "$(dirname "$0")" && pwd)
ROOT=$(dirname "$HOST_DIR")
E=$HOST_DIR/target/eclipse
PERSPECTIVE=com.ibm.coderallyplugin.perspective.DeveloperPerspective
PORT=${PORT:-9080}
AGENT_PORT=${AGENT_PORT:-$((PORT + 2))}

if [ -z "$DISPLAY" ] && [ -z "$WAYLAND_DISPLAY" ]; then
  exec xvfb-run -a -s "-screen 0 1600x1000x24" "$0" "$@"
fi
if [ ! -f "$E/configuration/config.ini" ]; then
  echo "no workbench in $E: build it first (mvn -B package -f host/pom.xml)" >&2; exit 1
fi

# a writable copy of the configuration for each run
RUN=$(mktemp -d "${TMPDIR:-/tmp}/coderally-run.XXXXXX")
mkdir -p "$RUN/configuration"
cp "$E/configuration/config.ini" "$RUN/configuration/"
# browser-choice 0: web pages (the leaderboard) open in the workbench's own browser
printf '%s\n' "org.eclipse.ui/defaultPerspectiveId=$PERSPECTIVE" \
  "org.eclipse.urischeme/skipAutoRegistration=true" \
  "org.eclipse.ui.browser/browser-choice=0" > "$RUN/customization.ini"
if [ -z "$WORKSPACE" ]; then
  WORKSPACE=$RUN/workspace
  export HOME=$RUN/home
  mkdir -p "$HOME"
fi
echo "run folder $RUN, workspace $WORKSPACE"

PIDS=()
cleanup() { for p in "${PIDS[@]}"; do kill "$p" 2>/dev/null || true; done; wait; }
trap cleanup EXIT
trap 'exit 130' INT TERM HUP

SERVER_JAR=$(ls "$ROOT"/stubs/gameserver/target/gameserver-*.jar 2>/dev/null \
  | grep -v -e '-sources\.jar$' -e '-javadoc\.jar$' -e '-tests\.jar$' | head -1 || true)
if [ -n "$SERVER_JAR" ]; then
  java -jar "$SERVER_JAR" --port "$PORT" --auth "${AUTH:-false}" --data "$HOME/.coderally-gameserver" --agentport "$AGENT_PORT" &
  PIDS+=($!)
  echo "stand-in game server: http://127.0.0.1:$PORT/CodeRallyWeb ($(basename "$SERVER_JAR"))"
else
  echo "no stand-in game server (stubs/gameserver/target/gameserver-*.jar): starting the workbench alone"
fi

java -Xmx1g -Duser.home="$HOME" -Dcoderally.agentLauncher="127.0.0.1:$AGENT_PORT" -XX:ErrorFile="$RUN/hs_err_pid%p.log" -jar "$E"/plugins/org.eclipse.equinox.launcher-*.jar \
  -configuration "$RUN/configuration" -data "$WORKSPACE" \
  -application org.eclipse.ui.ide.workbench -perspective "$PERSPECTIVE" \
  -pluginCustomization "$RUN/customization.ini" -nosplash -consoleLog "$@" &
PIDS+=($!)
wait "${PIDS[-1]}"
