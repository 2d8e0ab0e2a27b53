#!/bin/sh
# Makes the web stand-in's key and self-signed certificate (stubs/java/standin/WebStandIn.java) for every
# host in stubs/hosts, in a PKCS12 file that is both the stand-in's key store and the trust store of the
# JVM that runs the app (-Djavax.net.ssl.trustStore=<file> -Djavax.net.ssl.trustStorePassword=standin).
# Nothing of it is committed. Usage: stubs/make-cert.sh [file]   (default target/standin/standin.p12;
# a relative file is taken from the project folder). Does nothing when the file exists.
set -e
cd "$(dirname "$0")/.."
out=${1:-target/standin/standin.p12}
[ -f "$out" ] && exit 0
mkdir -p "$(dirname "$out")"
san=$(grep -v '^#' stubs/hosts | awk '{ for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i }')
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
	-ext "SAN=$san" -storetype PKCS12 -keystore "$out" -storepass standin -keypass standin
