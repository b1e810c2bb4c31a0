#!/bin/sh
# Writes into target/ what run.sh's JVM and the tests' need: hosts, read through -Djdk.net.hosts.file, naming
# localhost and this host at its network address, so that Main.getmotherboardID() finds the network card; and,
# once, a certificate authority of this checkout's own and the stand-in's certificate for instagram.com (which
# browsers reach by https only): stub.p12, the stand-in's key and Java's trust, and home/.pki/nssdb, Chromium's
cd "$(dirname "$0")" && mkdir -p target && cd target || exit 1
printf '127.0.0.1 localhost\n%s %s\n' "$(hostname -I | cut -d' ' -f1)" "$(hostname)" > hosts
[ -f stub.p12 ] && exit 0
K="keytool -storepass changeit -keyalg EC -validity 3650"
rm -rf ca.p12 new.p12 home &&
$K -keystore ca.p12 -genkeypair -alias ca -dname CN=stub-ca -ext bc:c &&
$K -keystore ca.p12 -exportcert -alias ca -rfc -file ca.pem &&
$K -keystore new.p12 -importcert -noprompt -alias ca -file ca.pem &&
$K -keystore new.p12 -genkeypair -alias site -dname CN=instagram.com &&
$K -keystore new.p12 -certreq -alias site | $K -keystore ca.p12 -gencert -alias ca -rfc \
	-ext san=dns:instagram.com,dns:www.instagram.com > site.pem &&
$K -keystore new.p12 -importcert -alias site -file site.pem &&
mkdir -p home/.pki/nssdb && certutil -d sql:home/.pki/nssdb -N --empty-password &&
certutil -d sql:home/.pki/nssdb -A -t C,, -n stub-ca -i ca.pem && mv new.p12 stub.p12
