#!/bin/bash
# بديل (stand-in) لسيرفر التلاوات اللي برّه: الأجهزة هنا ما بتوصلّوش.
# بيخدم ملفات DIR على 127.0.0.1:PORT (الافتراضي 8089) بـ nginx بتاع Debian (بيدعم Range)،
# وبيطبع الـ base URL وأحجام 001.mp3 … 114.mp3 بالترتيب (0 للناقص)، جاهزين لـ quranStart.
# الاستخدام: bash stubs/recitation-host.sh DIR [PORT]   (كـ root)
set -e
dir=$(cd "${1:?DIR}" && pwd)
port=${2:-8089}
command -v nginx >/dev/null || { apt-get update -q && apt-get install -y -q nginx-light; }

sizes=""
for n in $(seq -f %03g 1 114); do
  s=0; [ -f "$dir/$n.mp3" ] && s=$(stat -c %s "$dir/$n.mp3")
  sizes="$sizes${sizes:+,}$s"
done

tmp=$(mktemp -d)
cat > "$tmp/nginx.conf" <<EOF
daemon off;
pid $tmp/nginx.pid;
error_log $tmp/error.log;
events {}
http {
  access_log $tmp/access.log;
  client_body_temp_path $tmp;
  types { audio/mpeg mp3; }
  server {
    listen 127.0.0.1:$port;
    root $dir;
  }
}
EOF
echo "base http://127.0.0.1:$port"
echo "sizes $sizes"
echo "log $tmp/access.log"
exec nginx -c "$tmp/nginx.conf" -p "$tmp"
