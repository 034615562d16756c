#!/bin/sh
# Stand-in for the licensing service's Linux installer script, which cannot be had here. It copies
# the named service file into FNP_SERVICE_DIR (default /usr/local/share/fnp) and sets its mode to
# 4755, printing the messages that ProcessRunner and AnchorServiceInstaller recognise on failure.
if [ "$(id -u)" != "0" ]; then
    echo "Please run this script using 'sudo' or as root (su)."
    exit 1
fi
if [ ! -f "$1" ]; then
    echo "Unable to locate anchor service to install, please specify correctly on command line"
    exit 1
fi
target="${FNP_SERVICE_DIR:-/usr/local/share/fnp}"
service="$target/$(basename "$1")"
if ! mkdir -p "$target" || ! cp "$1" "$service"; then
    echo "Error copying $1 to $target"
    exit 1
fi
if ! chmod 4755 "$service"; then
    echo "Unable to set permissions"
    exit 1
fi
echo "Installed $service"
