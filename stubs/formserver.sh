#!/usr/bin/env bash
# Sets up and runs the stand-in for the city's form server (stubs/FormServer.java) on this machine.
# keytool makes its self-signed key for formserv.example and the trust store that the tests name
# (target/formserver); stubs/hosts points formserv.example at this machine for the JVMs given
# -Djdk.net.hosts.file=stubs/hosts. Forms it takes are stored in target/formserver/forms.
#   bash stubs/formserver.sh              runs the stand-in
#   bash stubs/formserver.sh COMMAND ...  starts it, runs the command, then stops it
set -euo pipefail
cd "$(dirname "$0")/.."
dir=target/formserver
pw=formserver
mkdir -p $dir
if [ ! -f $dir/trust.p12 ]; then
  keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=formserv.example \
    -ext SAN=dns:formserv.example -storetype PKCS12 -keystore $dir/server.p12 -storepass $pw -keypass $pw
  keytool -exportcert -alias server -keystore $dir/server.p12 -storepass $pw -file $dir/server.crt
  keytool -importcert -noprompt -alias server -file $dir/server.crt -storetype PKCS12 \
    -keystore $dir/trust.p12 -storepass $pw
fi
run=(java -Djdk.net.hosts.file=stubs/hosts stubs/FormServer.java $dir/server.p12 $pw $dir/forms)
if [ $# -eq 0 ]; then
  exec "${run[@]}"
fi
"${run[@]}" > $dir/server.log 2>&1 &
server=$!
trap 'kill $server' EXIT
until grep -q "stand-in on" $dir/server.log; do
  kill -0 $server || { cat $dir/server.log; exit 1; }
  sleep 0.2
done
"$@"
