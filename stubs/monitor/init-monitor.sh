#!/bin/sh
# Stand-in of the monitor robot's init-monitor.sh (the maker's product, which can't be had here): makes a new
# random key of 16 upper-case hex characters, saves it to app/key and prints it the way the real one does.
set -e
key=$(od -An -N8 -tx1 /dev/urandom | tr -d ' \n' | tr 'a-f' 'A-F')
mkdir -p app
printf '%s\n' "$key" > app/key
echo "==========Monitor Server KEY=========="
echo "=   $key   ="
echo "==========Monitor Server KEY=========="
