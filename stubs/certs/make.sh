#!/usr/bin/env bash
# Makes the test keys and certificates of the push service stand-in (valid for 10000 days):
#   ca.pem                        the test CA (its key is thrown away once it has signed)
#   server.pem, server.key        the stand-in's certificate for api.push.apple.com and api.sandbox.push.apple.com
#   client.p12 (password stubpass) a push certificate and key for the bundle id com.example.stub
#   AuthKey_ABC123DEFG.p8, .pub   the token-signing EC P-256 key (key id ABC123DEFG) and its public half
#   truststore.p12 (changeit)     a trust store holding the CA, for certificate mode
set -euo pipefail
cd "$(dirname "$0")"
days=10000
openssl req -x509 -newkey rsa:2048 -nodes -keyout ca.key -out ca.pem -days $days -subj "/CN=APNs stand-in test CA"
openssl req -newkey rsa:2048 -nodes -keyout server.key -out server.csr -subj "/CN=api.push.apple.com"
openssl x509 -req -in server.csr -CA ca.pem -CAkey ca.key -CAcreateserial -days $days -out server.pem \
    -extfile <(printf 'subjectAltName=DNS:api.push.apple.com,DNS:api.sandbox.push.apple.com')
openssl req -newkey rsa:2048 -nodes -keyout client.key -out client.csr \
    -subj "/UID=com.example.stub/CN=Apple Development IOS Push Services: com.example.stub/OU=TEAM123456/C=US"
openssl x509 -req -in client.csr -CA ca.pem -CAkey ca.key -CAcreateserial -days $days -out client.pem
openssl pkcs12 -export -inkey client.key -in client.pem -name client -out client.p12 -passout pass:stubpass
openssl genpkey -algorithm EC -pkeyopt ec_paramgen_curve:P-256 -out AuthKey_ABC123DEFG.p8
openssl pkey -in AuthKey_ABC123DEFG.p8 -pubout -out AuthKey_ABC123DEFG.pub
rm -f truststore.p12
keytool -importcert -noprompt -alias stub-ca -file ca.pem -keystore truststore.p12 -storetype PKCS12 -storepass changeit
rm -f ca.key ca.srl server.csr client.csr client.key client.pem
