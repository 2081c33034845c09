#!/usr/bin/env bash
# Settings that point runs at the owner-voice stand-in (stubs/ownervoice) instead of the real
# server, with the app's URL unchanged: a hosts file mapping owner-voice.example to 127.0.0.1
# (jdk.net.hosts.file), the stand-in's key pair, and a trust store holding its certificate.
set -euo pipefail
dir=target/owner-voice
mkdir -p "$dir"
printf '127.0.0.1 localhost owner-voice.example\n' > "$dir/hosts"
[ -f "$dir/truststore.p12" ] && exit 0
rm -f "$dir/server.p12" "$dir/server.pem"
keytool -genkeypair -alias owner-voice -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=owner-voice.example -ext SAN=dns:owner-voice.example \
  -keystore "$dir/server.p12" -storetype PKCS12 -storepass chielcore
keytool -exportcert -rfc -alias owner-voice -file "$dir/server.pem" \
  -keystore "$dir/server.p12" -storepass chielcore
keytool -importcert -noprompt -alias owner-voice -file "$dir/server.pem" \
  -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass chielcore
