#!/bin/sh
# Makes the collection host stand-in's key (host.p12) and the matching trust store for clients
# (trust.p12) under target/collectionhost; both PKCS12, password "collectionhost".
set -e
cd "$(dirname "$0")/../.."
out=target/collectionhost
mkdir -p "$out"
rm -f "$out/host.p12" "$out/trust.p12" "$out/host.cer"
keytool -genkeypair -noprompt -keystore "$out/host.p12" -storetype PKCS12 -storepass collectionhost \
    -alias host -keyalg EC -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 -validity 3650
keytool -exportcert -keystore "$out/host.p12" -storepass collectionhost -alias host -file "$out/host.cer"
keytool -importcert -noprompt -keystore "$out/trust.p12" -storetype PKCS12 -storepass collectionhost \
    -alias host -file "$out/host.cer"
