#!/bin/sh
# Starts the program here: the stand-in for instagram.com and the shop (stubs/) in the background, then Main.
cd "$(dirname "$0")" || exit 1
mvn -q -DskipTests package || exit 1
ln -sf "$(command -v chromedriver)" chromedriver.exe
PORT=8080
java stubs/InstagramStub.java $PORT stubs/profiles &
STUB=$!
trap 'kill $STUB' EXIT
PATH="$PWD:$PATH" HOME="$PWD/target/home" http_proxy=http://127.0.0.1:$PORT https_proxy=http://127.0.0.1:$PORT \
	java -Djdk.net.hosts.file=target/hosts -Djavax.net.ssl.trustStore=target/stub.p12 -Djavax.net.ssl.trustStorePassword=changeit \
	-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=$PORT -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=$PORT \
	-cp "target/classes:target/lib/*" Main
