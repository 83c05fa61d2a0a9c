#!/bin/sh
# Starts one phone with the game in a MicroEmulator window. Run it again for a second phone: each
# phone keeps its own saved data, and both meet on BlueCove's emulated Bluetooth, whose server
# this starts on localhost when none runs yet.
set -e
cd "$(dirname "$0")"
if [ -z "$DISPLAY" ]; then
	exec xvfb-run -a "$0" "$@"
fi
[ -f target/classpath.txt ] || mvn -q package -DskipTests
CP="target/classes:$(cat target/classpath.txt)"
PORT=8090
if ! (exec 3<>/dev/tcp/localhost/$PORT) 2>/dev/null; then
	nohup java -cp "$CP" com.intel.bluetooth.emu.EmuServer --port $PORT > target/emuserver.log 2>&1 &
	sleep 2
fi
# The first phone folder not in use holds this phone's saved data.
n=1
while :; do
	mkdir -p phones/phone$n
	exec 9> phones/phone$n/lock
	flock -n 9 && break
	n=$((n + 1))
done
exec java -Duser.home="$PWD/phones/phone$n" \
	-Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost -Dbluecove.emu.rmiRegistryPort=$PORT \
	-cp "$CP" org.microemu.app.Main --rms file --appclassloader system \
	--propertiesjad src/main/jad/midlet.jad phone.Midlet
