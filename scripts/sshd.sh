#!/usr/bin/env bash
# Starts Debian's real sshd on 127.0.0.1:${1:-2222} for the VPN, as root, with its own config,
# host key and a throwaway user "wisrixvpn" (password "wisrix-vpn", key target/sshd/id_rsa).
set -e
d=$PWD/target/sshd
mkdir -p "$d" /run/sshd
id wisrixvpn >/dev/null 2>&1 || useradd -m wisrixvpn
echo wisrixvpn:wisrix-vpn | chpasswd
[ -f "$d/host_key" ] || ssh-keygen -q -t ed25519 -N '' -f "$d/host_key"
[ -f "$d/id_rsa" ] || ssh-keygen -q -t rsa -m PEM -N '' -f "$d/id_rsa"
install -d -m 700 -o wisrixvpn ~wisrixvpn/.ssh
install -m 600 -o wisrixvpn "$d/id_rsa.pub" ~wisrixvpn/.ssh/authorized_keys
printf '%s\n' "ListenAddress 127.0.0.1" "Port ${1:-2222}" "HostKey $d/host_key" "PidFile $d/pid" \
  "PasswordAuthentication yes" "PubkeyAuthentication yes" "AllowTcpForwarding yes" > "$d/config"
exec /usr/sbin/sshd -D -e -f "$d/config"
