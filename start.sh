#!/usr/bin/env bash
# Builds the plugin and starts CraftBukkit 1.8.8 with it in server/, the console on this terminal.
set -e
cd "$(dirname "$0")"
mvn -B -q package
mkdir -p server/plugins
cp target/TimeToDoubleJump.jar server/plugins/
cd server
# Accepts the Minecraft EULA for this local server
echo eula=true > eula.txt
exec java -cp craftbukkit-1.8.8-R.jar org.bukkit.craftbukkit.Main --nojline --host 127.0.0.1 --online-mode false nogui
