#!/usr/bin/env bash
# Starts the app by hand: builds it if needed, starts the chat server stand-in
# (stubs/chat) on 127.0.0.1:$CHAT_PORT, and opens MicroEmulator's window running
# the MIDlet, its http://chat.example calls sent to the stand-in as to a proxy.
set -e
cd "$(dirname "$0")"
port=${CHAT_PORT:-8765}
mvn -B -q -DskipTests compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
classpath="target/classes:$(cat target/classpath.txt)"
java -cp "$classpath" chat.ChatServer "$port" &
server=$!
trap 'kill $server' EXIT
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" -cp "$classpath" org.microemu.app.Main main.Main
