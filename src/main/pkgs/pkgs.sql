-- pkgs.db, packed into the asset "pkgs" (gzip) by the build: the store's known game packages.
PRAGMA user_version = 1;
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('zh_CN');
CREATE TABLE pkgs (pkg_name TEXT PRIMARY KEY, game_id INTEGER, type INTEGER, category TEXT);
INSERT INTO pkgs VALUES ('cn.example.starminer', 1001, 1, '休闲');
INSERT INTO pkgs VALUES ('cn.example.cloudkingdom', 1002, 2, '角色扮演');
INSERT INTO pkgs VALUES ('cn.example.speedrally', 1003, 1, '赛车');
INSERT INTO pkgs VALUES ('cn.example.stardefense', 1004, 1, '塔防');
INSERT INTO pkgs VALUES ('cn.example.puzzlegarden', 1005, 1, '益智');
