#!/bin/sh
# Stand-in for the ticketing back end: makes the stand-in server's TLS material at build time.
#   target/stub.p12   PKCS12 key store (password changeit): a self-signed key whose SAN names every https host
#                     of the app (shared/notes/protocol.md) and localhost
#   target/trust.p12  PKCS12 trust store (password changeit) holding only that certificate
# Idempotent: does nothing when both files exist. Usage: sh stubs/cert.sh [target dir]
set -e
cd "$(dirname "$0")/.."
T="${1:-target}"
[ -f "$T/stub.p12" ] && [ -f "$T/trust.p12" ] && exit 0
mkdir -p "$T"
rm -f "$T/stub.p12" "$T/trust.p12" "$T/stub.crt"
keytool -genkeypair -noprompt -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
	-dname "CN=stand-in server, O=stubs" \
	-ext "SAN=dns:mobile.service.example,dns:checkout.service.example,dns:checkout.cinema-api.example,dns:checkout.cinemaapi.example,dns:api.example,dns:mobile.webtic.it,dns:mobile.boxoffice.example,dns:ws.cinemaservice.example,dns:mobile.ticketing.example,dns:mobile.ticketservice.example,dns:mobile.cinemaservice.example,dns:mobile.cinema-api.example,dns:api.tickets.example,dns:www.service.example,dns:mobile.cinema-service.example,dns:localhost,ip:127.0.0.1" \
	-keystore "$T/stub.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -rfc -alias stub -keystore "$T/stub.p12" -storetype PKCS12 -storepass changeit -file "$T/stub.crt"
keytool -importcert -noprompt -alias stub -file "$T/stub.crt" -keystore "$T/trust.p12" -storetype PKCS12 -storepass changeit
rm -f "$T/stub.crt"
