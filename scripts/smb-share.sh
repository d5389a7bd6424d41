#!/usr/bin/env bash
# Starts the SMB shared folder that cash orders are printed to, on this machine only (loopback):
# share "pedidos" at /srv/pvm-share, user pvm, password pvm. Needs Debian's samba.
set -euo pipefail
conf=/etc/samba/pvm-test.conf
mkdir -p /srv/pvm-share
id pvm >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin pvm
chown pvm /srv/pvm-share
cat > $conf <<CONF
[global]
   server role = standalone server
   interfaces = lo
   bind interfaces only = yes
   smb ports = 445
   server min protocol = SMB2
   disable netbios = yes
   map to guest = never
[pedidos]
   path = /srv/pvm-share
   read only = no
   valid users = pvm
CONF
printf 'pvm\npvm\n' | pdbedit -s $conf -t -a -u pvm >/dev/null
pkill -x smbd 2>/dev/null && sleep 1 || true
smbd -D -s $conf
for i in $(seq 1 20); do (exec 3<>/dev/tcp/127.0.0.1/445) 2>/dev/null && exit 0; sleep 0.5; done
echo "smbd did not start" >&2; exit 1
